package com.ixdaren.taylorswiftsongs;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ from each other within the process.
 */
public final class RequestCodeGenerator
{
	private static final AtomicInteger nextCode = new AtomicInteger(1000);

	private RequestCodeGenerator()
	{
	}

	public static int next()
	{
		return nextCode.getAndIncrement();
	}
}
