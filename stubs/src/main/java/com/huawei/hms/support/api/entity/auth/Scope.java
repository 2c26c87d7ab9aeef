/* Stand-in for the Huawei account kit (com.huawei.hms.support.api.entity.auth): a scope, by its uri. */
package com.huawei.hms.support.api.entity.auth;

public class Scope {
    private final String uri;

    public Scope(String uri) {
        this.uri = uri;
    }

    public String getScopeUri() {
        return uri;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Scope && String.valueOf(((Scope) o).uri).equals(String.valueOf(uri));
    }

    @Override
    public int hashCode() {
        return String.valueOf(uri).hashCode();
    }

    @Override
    public String toString() {
        return uri;
    }
}
