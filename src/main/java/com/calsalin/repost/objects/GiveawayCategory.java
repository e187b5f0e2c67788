package com.calsalin.repost.objects;

/** Element of GiveawayCategoriesResponse; no members are read. */
public class GiveawayCategory {
}
