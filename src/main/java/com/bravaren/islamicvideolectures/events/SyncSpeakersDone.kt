/*
 * Event payload holding a single success flag, fixed when it is constructed.
 */
package com.bravaren.islamicvideolectures.events

class SyncSpeakersDone(val success: Boolean)
