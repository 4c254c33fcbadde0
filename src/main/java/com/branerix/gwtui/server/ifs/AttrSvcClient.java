package com.branerix.gwtui.server.ifs;

import com.branerix.gwtui.shared.LookupUser;

import java.util.List;

public interface AttrSvcClient {
    public static final String HTTP_HEADER_TENANT_ID = "X-Infor-TenantId";

    /**
     * Perform a lookup, the elements in <code>a_users</code> will get
     * updated with information retrieved from the attribute service.
     * @param a_users   Non-null, list of users for which more information
     *                  is required.
     */
    void doLookup(List<LookupUser> a_users) throws WebserviceException;

    String getLastError();
}
