package com.torrotro.agatha.crawlers.shared.transform;

import com.torrotro.agatha.crawlers.shared.models.BaseUM;

/**
 * Pairs a model with its type label, which becomes the first part of the model's data key, as in
 * build/<id>.
 */
public class UMWrappedEntity<U extends BaseUM> {
    private final String type;
    private final U data;

    public UMWrappedEntity(final String type, final U data) {
        this.type = type;
        this.data = data;
    }

    public String getType() {
        return type;
    }

    public U getData() {
        return data;
    }
}
