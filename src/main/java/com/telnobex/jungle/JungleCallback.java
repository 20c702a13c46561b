/*
 * Links JungleManager to the network and the user interface. GetFullJID supplies the local
 * initiator, IQSendSet sends session stanzas and IQSendResult acknowledges received ones. The on*
 * methods report how a session is progressing.
 */
package com.telnobex.jungle;

import com.telnobex.ZConnection;

public interface JungleCallback {
    ZConnection GetNetworkConnection();
    String GetFullJID();

    void onOutgoingCall(String session_id, String remote_jid);
    void onIncomingCall(String session_id, String from);
    void onOutgoingAccepted(String session_id, String from);
    void onIncomingAccepted(String session_id, String from);
    void onOutgoingEstablished(String session_id, String from);
    void onIncomingEstablished(String session_id, String from);
    void onReleasedCall(String session_id, String from, String reason, int code);
    void onInterrupt(String session_id, String from);
    void IQSendSet(String to, String payload_xml);
    void IQSendResult(String id, String to);
}
