package com.bribevex.collection;

/**
 * A node that can be held in the engine's caches (for example an on-demand Resource).
 */
public class Cacheable extends Linkable {
}
