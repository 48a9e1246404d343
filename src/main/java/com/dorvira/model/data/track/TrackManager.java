package com.dorvira.model.data.track;

import com.dorvira.model.data.DorviRaDataManager;

/**
 * Adds nothing to DorviRaDataManager and is visible only within this package.
 */
class TrackManager extends DorviRaDataManager {

}
