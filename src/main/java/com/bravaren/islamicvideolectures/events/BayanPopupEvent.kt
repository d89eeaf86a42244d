/*
 * Immutable event payload carrying one bayan's dmId string to its receivers.
 */
package com.bravaren.islamicvideolectures.events

class BayanPopupEvent(val bayanDmId: String)
