// Stand-in for the host platform's API: looks up domain services by name.
package com.valtarex.mtp.core.generic.service;

public interface DomainServiceFactory {

    /** Null for an unknown name. */
    DomainService get(String name);

    boolean isAvailable(String name);
}
