package com.dorvira.model.data.vote;

import com.dorvira.model.data.DorviRaDataManager;

/**
 * Package-private vote manager; adds nothing to DorviRaDataManager.
 */
class VoteManager extends DorviRaDataManager {
}
