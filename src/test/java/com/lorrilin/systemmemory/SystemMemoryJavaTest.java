package com.lorrilin.systemmemory;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SystemMemoryJavaTest {

    @Test
    public void reportsHeapTheVmHasNotYetReserved() {
        Runtime runtime = Runtime.getRuntime();
        long before = runtime.maxMemory() - runtime.totalMemory();
        long free = SystemMemoryJava.GetFreeMemory();
        long after = runtime.maxMemory() - runtime.totalMemory();

        assertTrue(free >= Math.min(before, after) && free <= Math.max(before, after));
        assertTrue(free < runtime.maxMemory());
    }
}
