package com.velledex.agent.messaging.model;

/**
 * An enumeration of our product categories.
 */
public enum ProductCategory {
    /**
     * Currently the only product category.
     */
    SECURE_WIFI,
}
