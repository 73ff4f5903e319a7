package com.lorrilin.systemmemory;

public class SystemMemoryJava {

	public static long GetFreeMemory() {

		// maxMemory(): the most memory the virtual machine will attempt to use
		// totalMemory(): the memory currently held by the virtual machine
		final Runtime runtime = Runtime.getRuntime();

		final long maxMemory = runtime.maxMemory();
		final long totalMemory = runtime.totalMemory();

		// Counts only heap the VM has not yet reserved; free space inside totalMemory() is
		// excluded.
		return maxMemory - totalMemory;

	}
}
