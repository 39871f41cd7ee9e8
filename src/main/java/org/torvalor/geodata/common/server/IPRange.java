package org.torvalor.geodata.common.server;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An IPv4 address range given as CIDR block, e.g. "10.198.50.0/24".
 */
public class IPRange
{
   /** Four dot separated octets of one to three digits. */
   private static final Pattern IPV4_ADDRESS = Pattern.compile("(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})");

   /** The first address of the range. */
   private final long m_network;

   /** The mask selecting the network part of an address. */
   private final long m_mask;

   private IPRange(final long inNetwork, final long inMask)
   {
      m_network = inNetwork;
      m_mask = inMask;
   }

   /**
    * Parses a CIDR block.
    * 
    * @param inCIDRBlock The block, e.g. "10.198.50.0/24".
    * @return The range.
    * @throws IllegalArgumentException If the block is malformed.
    */
   public static IPRange parseCIDRBlock(final String inCIDRBlock) throws IllegalArgumentException
   {
      if (inCIDRBlock == null)
      {
         throw new IllegalArgumentException("CIDR block must not be null.");
      }

      String block = inCIDRBlock.trim();
      int slash = block.indexOf('/');
      if (slash < 0)
      {
         throw new IllegalArgumentException("Missing '/' in CIDR block: " + inCIDRBlock);
      }

      int prefix;
      try
      {
         prefix = Integer.parseInt(block.substring(slash + 1));
      }
      catch (NumberFormatException e)
      {
         throw new IllegalArgumentException("Invalid prefix length in CIDR block: " + inCIDRBlock, e);
      }
      if (prefix < 0 || prefix > 32)
      {
         throw new IllegalArgumentException("Prefix length must be 0..32 in CIDR block: " + inCIDRBlock);
      }

      Long address = toLong(block.substring(0, slash));
      if (address == null)
      {
         throw new IllegalArgumentException("Invalid address in CIDR block: " + inCIDRBlock);
      }

      // For prefix 24 the mask is 0xFFFFFF00; the AND drops the bits the shift pushes above 32.
      // Prefix 0 gives mask 0, so every IPv4 address is inside.
      long mask = prefix == 0 ? 0L : (0xFFFFFFFFL << (32 - prefix)) & 0xFFFFFFFFL;
      return new IPRange(address.longValue() & mask, mask);
   }

   /**
    * @param inIp An address string.
    * @return <code>true</code> if it is an IPv4 address inside this range, <code>false</code> otherwise.
    */
   public boolean contains(final String inIp)
   {
      Long address = toLong(inIp);
      if (address == null)
      {
         return false;
      }
      // Any string that is not a dotted IPv4 address, such as an IPv6 literal, is never inside.
      return (address.longValue() & m_mask) == m_network;
   }

   /**
    * @return The IPv4 address as number, or <code>null</code> if the string is no IPv4 address.
    */
   private static Long toLong(final String inIp)
   {
      if (inIp == null)
      {
         return null;
      }

      Matcher m = IPV4_ADDRESS.matcher(inIp.trim());
      if (!m.matches())
      {
         return null;
      }

      long address = 0;
      for (int i = 1; i <= 4; i++)
      {
         // The pattern allows at most three digits, so parseInt cannot overflow; only 256 to 999
         // need the check below.
         int value = Integer.parseInt(m.group(i));
         if (value > 255)
         {
            return null;
         }
         address = (address << 8) | value;
      }
      return Long.valueOf(address);
   }
}
