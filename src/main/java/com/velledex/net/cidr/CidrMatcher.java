package com.velledex.net.cidr;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * Simple cidr matcher that can be used to determine of one address is in a given subnet specified
 * by a CIDR. Supports both IPv4 and IPv6 addresses.
 * Thread-safe and simple
 */
public final class CidrMatcher {

    /**
     * The single address or an address in the subnet
     */
    private final InetAddress address;

    /**
     * Prefix length after the slash, or a negative to signify an exact address only
     */
    private final int prefixLength;

    /**
     * Parses the address string into an address and optional cidr suffix
     *
     * @param cidr Cidr string
     */
    public CidrMatcher(final String cidr) {

        // A slash after the first character separates the prefix length
        if (cidr.indexOf('/') > 0) {

            // Splits on the slash; only the first two parts are used, and a non-numeric suffix
            // throws NumberFormatException from parseInt.
            final String[] parts = org.apache.commons.lang3.StringUtils.split(cidr, "/");
            final String address = parts[0];
            this.prefixLength = Integer.parseInt(parts[1]);
            // A hostname is accepted here too, since InetAddress.getByName resolves names as well
            // as literals.
            this.address = CidrMatcher.parseAddress(address);

        } else {

            // Exact match only
            this.prefixLength = -1;
            this.address = CidrMatcher.parseAddress(cidr);
        }
    }

    /**
     * Checks the address against the configured CIDR
     *
     * @param addressString Address to check
     * @return true if the address is a match for the CIDR or exact address
     */
    public final boolean matches(final String addressString) {

        // Both sides must be the same address family; an IPv4 candidate never matches an IPv6
        // subnet, even a mapped one.
        final InetAddress tmpAddress = CidrMatcher.parseAddress(addressString);

        if (!this.address.getClass().equals(tmpAddress.getClass())) {

            return false;

        } else if (this.prefixLength < 0) {

            // A negative prefix length means an exact match on the whole address.
            return tmpAddress.equals(this.address);

        } else {

            // Compute network mask from the parsed prefix length
            final byte[] candidateAddress = tmpAddress.getAddress();
            final byte[] subnetAddress = this.address.getAddress();
            // Number of bytes the prefix touches, rounded up, e.g. a prefix of 20 gives 2 + 1 = 3
            // bytes.
            final int size = this.prefixLength / 8 + (this.prefixLength % 8 == 0 ? 0 : 1);
            final byte[] netMask = new byte[size];

            // Set all bits of the full bytes of the prefix
            Arrays.fill(netMask, 0, this.prefixLength % 8 == 0 ? netMask.length : netMask.length - 1, (byte) 255);

            if (this.prefixLength % 8 != 0) {

                // Then set the leading bits of the last, partial byte, e.g. 0xF0 for a prefix length of 20
                final int remainder = this.prefixLength % 8;
                // For a remainder of 4: (1 << 4) - 1 = 0x0F, shifted left by 4 gives 0xF0.
                netMask[netMask.length - 1] = (byte) (((1 << remainder) - 1) << (8 - remainder));
            }

            // Mask each addresses digit, and finally compare
            for (int i = 0; i < netMask.length; ++i) {

                final byte mask = netMask[i];

                // Only the bytes covered by the mask are compared, so a prefix of 0 matches every
                // address of the same family.
                if (((candidateAddress[i] & mask) != (subnetAddress[i] & mask))) {

                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Parses the ip address string
     *
     * @param addressString String to parse
     * @return The parsed representation
     */
    private static InetAddress parseAddress(final String addressString) {

        try {

            return InetAddress.getByName(addressString);

        } catch (final UnknownHostException e) {

            // Wrapped as an unchecked exception, so both the constructor and matches throw it on
            // an unresolvable string.
            throw new IllegalArgumentException("Failed to parse address" + addressString, e);
        }
    }
}
