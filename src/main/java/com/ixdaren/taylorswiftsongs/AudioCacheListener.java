package com.ixdaren.taylorswiftsongs;

/**
 * The cache service as a client sees it. Nothing is called through this type yet, so it declares
 * no methods.
 */
public interface AudioCacheListener {
}
