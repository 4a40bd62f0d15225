/*
 * Curator ACL provider that grants one digest identity, derived from the credentials string, full
 * ZooKeeper permissions. It returns that same single-entry list for every path and as the default.
 * CuratorClient pairs it with digest authorization from `getAuthBytes`, so the session
 * authenticates as the identity the ACL names.
 */
package com.cydevia.cluster.internal;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.curator.framework.api.ACLProvider;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.ACL;
import org.apache.zookeeper.data.Id;
import org.apache.zookeeper.server.auth.DigestAuthenticationProvider;
import org.jetbrains.annotations.NotNull;

public class SingleUserDigestACLProvider implements ACLProvider {
    @NotNull
    private final List<ACL> acls;
    @NotNull
    private final String credentials;

    public SingleUserDigestACLProvider(@NotNull String credentials) {
        this.credentials = credentials;
        // `generateDigest` hashes the credentials, expected in user:password form, into the stored
        // id; the plain credentials are kept for `getAuthBytes`.
        Id id = new Id(getScheme(), generateDigest(credentials));
        ACL acl = new ACL(ZooDefs.Perms.ALL, id);
        acls = Collections.unmodifiableList(Arrays.asList(acl));
    }

    private static String generateDigest(String credentials) {
        try {
            return DigestAuthenticationProvider.generateDigest(credentials);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    @NotNull
    public static String getScheme() {
        return new DigestAuthenticationProvider().getScheme();
    }

    @NotNull
    public byte[] getAuthBytes() {
        try {
            // Java guarantees UTF-8 support, so this catch is not reached in practice.
            return credentials.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<ACL> getDefaultAcl() {
        return acls;
    }

    @Override
    public List<ACL> getAclForPath(String path) {
        return acls;
    }
}
