/*
 * Describes one endpoint's identity and contact data (endpoint and federation IDs, alias, public
 * key, network addresses, base port and application type) and converts it to and from a compact
 * JSON form. toJSON writes each field under a one-letter key and omits fields that are null, empty
 * or at their default. fromJSON reads whatever keys are present and lets the field initializers
 * fill the rest. The byte-array and string forms are both this JSON rendered without indentation.
 * Setters report whether they changed anything, and equality depends only on the endpoint ID.
 */
package io.miviVia.endpoint;

import io.miviVia.MiviVia;
import org.json.JSONArray;
import org.json.JSONObject;
import io.miviVia.subscription.ApplicationType;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedList;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Signet implements Serializable
{
   private static final Logger LOG = Logger.getLogger(Signet.class.getSimpleName());
   /**
    * One-letter JSON keys; changing any of them stops signets written with the old key from being
    * read back.
    */
   private static final String NETWORK_ADDRESSES = "a";
   public static final String PUBLIC_KEY = "b";
   private static final String ALIAS = "c";
   private static final String ENDPOINT_ID = "d";
   private static final String FEDERATION_ID = "e";
   private static final String BASE_PORT = "f";
   private static final String APPLICATION_TYPE = "g";
   private Long alias;
   private byte[] publicKey;
   /**
    * Default port. toJSON skips the port when it equals this value, and fromJSON falls back to it
    * when the key is absent, so both places must use the same number.
    */
   private int basePort = 42420;
   /**
    * List of network addresses associated with this entity.
    */
   private final LinkedList<InetAddress> networkAddresses = new LinkedList<>();
   protected EndpointID endpointID;
   protected FederationID federationID;
   /**
    * Initialised from MiviVia, so a signet read from JSON without key g takes the reading
    * process's own application type.
    */
   private ApplicationType applicationType = MiviVia.getApplicationType();

   private Signet()
   {
   }

   public Signet(FederationID federationID, EndpointID endpointID)
   {
      this.federationID = federationID;
      this.endpointID = endpointID;
   }

   /**
    * Copies every field. The address list is copied into the new signet's own list, but the public
    * key field refers to the same array object.
    */
   public Signet createCopy()
   {
      var result = new Signet(federationID, endpointID);
      result.alias = alias;
      result.publicKey = publicKey;
      result.networkAddresses.addAll(networkAddresses);
      result.applicationType = applicationType;
      result.basePort = basePort;
      return result;
   }

   public JSONObject toJSON()
   {
      var result = new JSONObject();
      if (alias != null)
      {
         result.put(ALIAS, alias);
      }
      if (publicKey != null)
      {
         result.put(PUBLIC_KEY, Base64.getEncoder().encodeToString(publicKey));
      }
      if (!networkAddresses.isEmpty())
      {
         var array = new JSONArray();
         networkAddresses.forEach(address ->
         {
            // Each address is stored as Base64 of its raw bytes: 4 for IPv4 or 16 for IPv6.
            array.put(Base64.getEncoder().encodeToString(address.getAddress()));
         });
         result.put(NETWORK_ADDRESSES, array);
      }
      if (endpointID != null)
      {
         result.put(ENDPOINT_ID, endpointID.toString());
      }
      if (federationID != null)
      {
         result.put(FEDERATION_ID, federationID.toString());
      }
      // Port 42420 is omitted, while 5000 is written under key f.
      if (basePort != 42420)
      {
         result.put(BASE_PORT, basePort);
      }
      if (!ApplicationType.unknown.equals(applicationType))
      {
         result.put(APPLICATION_TYPE, applicationType.name());
      }
      return result;
   }

   public byte[] toByteArray()
   {
      // String.getBytes without a charset uses the platform default, as does the String
      // constructor in fromByteArray.
      return toJSON().toString(0).getBytes();
   }

   public static Signet fromByteArray(byte[] byteArray)
   {
      return fromJSON(new JSONObject(new String(byteArray)));
   }

   public static Signet fromJSON(JSONObject json)
   {
      var result = new Signet();
      for (String key : json.keySet())
      {
         // The try wraps each key separately, so a malformed value drops only that field and is
         // logged at FINE; keys not listed in the switch are ignored.
         try
         {
            switch (key)
            {
               case ALIAS ->
                  {
                     result.alias = json.getLong(key);

                  }
               case PUBLIC_KEY ->
                  {
                     result.publicKey = Base64.getDecoder().decode(json.getString(key));
                  }
               case NETWORK_ADDRESSES ->
                  {
                     var array = json.getJSONArray(key);
                     // Decoded entries that are not 4 or 16 bytes make getByAddress throw
                     // UnknownHostException and are skipped. A bad Base64 entry instead throws to
                     // the outer catch, which keeps the addresses already added and drops the
                     // rest.
                     result.networkAddresses.clear();
                     for (int i = 0; i < array.length(); i++)
                     {
                        try
                        {
                           InetAddress address = InetAddress.getByAddress(Base64.getDecoder().decode(array.getString(i)));
                           result.networkAddresses.add(address);
                        } catch (UnknownHostException e)
                        {
                        }
                     }
                  }
               case ENDPOINT_ID ->
                  {
                     result.endpointID = EndpointID.fromString(json.getString(key));

                  }
               case FEDERATION_ID ->
                  {
                     result.federationID = FederationID.fromString(json.getString(key));

                  }
               case BASE_PORT -> result.basePort = json.getInt(key);
               case APPLICATION_TYPE ->
                  {
                     try
                     {
                        // An unrecognised name leaves the default application type in place.
                        result.applicationType = ApplicationType.valueOf(json.getString(key));
                     } catch (Exception e)
                     {
                     }
                  }
            }
         } catch (Exception ex)
         {
            LOG.log(Level.FINE, "Fault reading signet", ex);
         }
      }
      return result;
   }

   public ApplicationType getApplicationType()
   {
      return applicationType;
   }

   public boolean setApplicationType(ApplicationType applicationType)
   {
      if (this.applicationType != applicationType)
      {
         this.applicationType = applicationType;
         return true;
      }
      return false;
   }

   public int getBasePort()
   {
      return basePort;
   }

   public boolean setBasePort(int basePort)
   {
      if (!Objects.equals(basePort, this.basePort))
      {
         this.basePort = basePort;
         return true;
      }
      return false;
   }

   public Long getAlias()
   {
      return alias;
   }

   public boolean setAlias(Long alias)
   {
      if (!Objects.equals(alias, this.alias))
      {
         this.alias = alias;
         return true;
      }
      return false;
   }

   public byte[] getPublicKey()
   {
      return publicKey;
   }

   public boolean setPublicKey(byte[] publicKey)
   {
      if (!Arrays.equals(publicKey, this.publicKey))
      {
         this.publicKey = publicKey;
         return true;
      }
      return false;
   }

   /**
    * Returns a copy, so edits by the caller do not reach this signet; use setNetworkAddresses to
    * change the stored list.
    */
   public LinkedList<InetAddress> getNetworkAddresses()
   {
      return new LinkedList<>(networkAddresses);
   }

   /**
    * Requires equal sizes and every element of first to be contained in second. Order is ignored,
    * so [a, b] against [b, a] counts as the same, and null matches only null.
    */
   private boolean areListsTheSame(LinkedList<InetAddress> first, LinkedList<InetAddress> second)
   {
      if (first == null && second != null)
      {
         return false;
      }
      if (first != null && second == null)
      {
         return false;
      }
      if (first == null && second == null)
      {
         return true;
      }
      if (first.size() != second.size())
      {
         return false;
      }
      return first.stream().noneMatch((address) ->
      {
         return !second.contains(address);
      });
   }

   public boolean setNetworkAddresses(LinkedList<InetAddress> networkAddresses)
   {
      // When the lists match, the stored order is kept and false is returned; otherwise the
      // contents are replaced in the given order.
      if (!areListsTheSame(this.networkAddresses, networkAddresses))
      {
         this.networkAddresses.clear();
         this.networkAddresses.addAll(networkAddresses);
         return true;
      }
      return false;
   }

   public EndpointID getEndpointID()
   {
      return endpointID;
   }

   public boolean setEndpointID(EndpointID endpointID)
   {
      if (!Objects.equals(this.endpointID, endpointID))
      {
         this.endpointID = endpointID;
         return true;
      }
      return false;
   }

   public FederationID getFederationID()
   {
      return federationID;
   }

   public boolean setFederationID(FederationID federationID)
   {
      if (!Objects.equals(this.federationID, federationID))
      {
         this.federationID = federationID;
         return true;
      }
      return false;
   }

   public boolean isOwner(EndpointID endpointID)
   {
      return Objects.equals(this.endpointID, endpointID);
   }

   public boolean isOwner(FederationID federationID)
   {
      return Objects.equals(this.federationID, federationID);
   }

   @Override
   public String toString()
   {
      return toJSON().toString(0);
   }

   /**
    * Hash and equality use only the endpoint ID, so two signets for the same endpoint are equal
    * even when alias, key or addresses differ.
    */
   @Override
   public int hashCode()
   {
      int hash = 5;
      hash = 67 * hash + Objects.hashCode(this.endpointID);
      return hash;
   }

   @Override
   public boolean equals(Object obj)
   {
      if (this == obj)
      {
         return true;
      }
      if (obj == null)
      {
         return false;
      }
      if (getClass() != obj.getClass())
      {
         return false;
      }
      final Signet other = (Signet) obj;
      return Objects.equals(this.endpointID, other.endpointID);
   }
}
