package com.belvavan.backyapp.data

/**
 * The desktop answered a search with 503: its search index is not available.
 */
class SearchUnavailableException : Exception("Search is not available on the desktop")
