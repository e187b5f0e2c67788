package com.calsalin.repost.objects;

/** Element of Watermark.pathBuilder; no members are read. */
public class PathBuilder {
}
