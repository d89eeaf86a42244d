/*
 * Event class with no fields, so receivers can react only to its type.
 */
package com.bravaren.islamicvideolectures.events

class SyncFirstTime
