/*
 * Receives billing events as a tag plus one to three string values.
 */
package com.lorrilin.gamelabspurchasinglib;

public interface JavaMessageHandler {
    void OnMessage(String tag, String p1);
    void OnMessage(String tag, String p1, String p2);
    void OnMessage(String tag, String p1, String p2, String p3);
}
