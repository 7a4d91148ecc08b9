package com.ixdaren.taylorswiftsongs;

public final class ObjectUtils
{
	private ObjectUtils()
	{
	}

	/**
	 * Equal when both are null or a.equals(b).
	 */
	public static boolean equal(Object a, Object b)
	{
		return a == null ? b == null : a.equals(b);
	}
}
