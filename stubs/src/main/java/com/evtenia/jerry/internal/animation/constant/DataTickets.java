// Stand-in for the animation library's DataTickets: the ticket keys the renderers fill in.
package com.evtenia.jerry.internal.animation.constant;

import com.evtenia.jerry.internal.animation.core.object.DataTicket;
import com.evtenia.jerry.internal.animation.model.data.EntityModelData;

public final class DataTickets {
    public static final DataTicket<EntityModelData> ENTITY_MODEL_DATA =
            new DataTicket<>("entity_model_data", EntityModelData.class);

    private DataTickets() {}
}
