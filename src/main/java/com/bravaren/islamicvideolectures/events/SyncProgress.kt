/*
 * Event payload carrying one integer progress value, read-only once constructed.
 */
package com.bravaren.islamicvideolectures.events

class SyncProgress(val progress: Int)
