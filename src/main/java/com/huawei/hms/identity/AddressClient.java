package com.huawei.hms.identity;

import com.huawei.hms.identity.entity.UserAddressRequest;

import g3.i_2;

/**
 * Client used to get address information of a user
 */
public interface AddressClient {
    /**
     * Starts an address lookup for the user described by userAddressRequest.
     */
    i_2 getUserAddress(UserAddressRequest userAddressRequest);
}
