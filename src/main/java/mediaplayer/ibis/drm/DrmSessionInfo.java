/*
 * Interface for DRM session details: methods that take request data and a response byte array for
 * provisioning and key requests, plus request properties, response headers, a property map,
 * provider version and security level.
 */
package mediaplayer.ibis.drm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface DrmSessionInfo
{
   byte[] executeProvisionRequest(String requestData, byte[] response);

   String executeKeyRequest(String requestData, byte[] response);

   HashMap<String, String> getRequestProperties();

   Map<String, List<String>> getResponseHeaders();

   Map<String, Object> getPropertyMap();

   String getProviderVersion();

   String getSecurityLevel();
}
