package com.velledex.common.config;

/**
 * A compare step of a crawl, scoped to the pages whose sub-path matches.
 */
public class CompareConfig extends SubPathConfigAbstract {
    /**
     * Adds no fields of its own. The sub-path scope comes from SubPathConfigAbstract.
     */
    private static final long serialVersionUID = 1L;
}
