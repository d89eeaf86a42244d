/*
 * Event payload that passes one live Realm instance along to its receivers.
 */
package com.bravaren.islamicvideolectures.events

import io.realm.Realm

class EventRefreshCounts(val realm: Realm)
