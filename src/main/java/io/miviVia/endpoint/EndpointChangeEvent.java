/*
 * Carries one endpoint change notice: its kind (changed, deleted or shutdown) plus the endpoint,
 * change type and change target it concerns. The constructor is private, so instances come only
 * from the three static factories. Each factory fills just the fields its kind needs and leaves
 * the rest null, and package-private getters read them back.
 */
package io.miviVia.endpoint;

import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;

public final class EndpointChangeEvent
{
   enum EventType
   {
      changed,
      deleted,
      shutdown
   }
   
   EventType eventType;
   Endpoint endpoint;
   ChangeType changeType;
   ChangeTarget changeTarget;
   
   private EndpointChangeEvent(){}

   /**
    * Package-private marker event with only its type set; endpoint, change type and target stay
    * null.
    */
   static EndpointChangeEvent shutdown()
   {
      var result = new EndpointChangeEvent();
      result.eventType = EventType.shutdown;
      return result;
   }
   
   public static EndpointChangeEvent changed(Endpoint endpoint,ChangeType changeType,ChangeTarget changeTarget)
   {
      var result = new EndpointChangeEvent();
      result.eventType = EventType.changed;
      result.endpoint = endpoint;
      result.changeType = changeType;
      result.changeTarget = changeTarget;
      return result;
   }
   
   /**
    * A deletion carries no change type, so getChangeType returns null for it.
    */
   public static EndpointChangeEvent deleted(Endpoint endpoint,ChangeTarget changeTarget)
   {
      var result = new EndpointChangeEvent();
      result.eventType = EventType.deleted;
      result.endpoint = endpoint;
      result.changeTarget = changeTarget;
      return result;
   }

   EventType getEventType()
   {
      return eventType;
   }

   Endpoint getEndpoint()
   {
      return endpoint;
   }

   ChangeType getChangeType()
   {
      return changeType;
   }

   ChangeTarget getChangeTarget()
   {
      return changeTarget;
   }

   @Override
   public String toString()
   {
      return "EndpointChangeEventContainer{" + "eventType=" + eventType + ", endpoint=" + endpoint + ", changeType=" + changeType + ", changeTarget=" + changeTarget + '}';
   }
}
