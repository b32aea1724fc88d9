package com.lorvivex.ghostsoundsuarahantu;

/**
 * The type of the audio download cache that screens keep a reference to; AudioCacheService is the
 * cache.
 */
public interface AudioCacheController {
}
