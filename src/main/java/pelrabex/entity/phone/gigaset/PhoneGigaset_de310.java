/*
 * Display builder for one Gigaset model that overrides PhoneGigaset's version. It selects, sorts
 * and deduplicates messages the same way and wraps them in the same SIP MESSAGE request. The
 * difference is that the texts are joined with a single space instead of a newline.
 */
package pelrabex.entity.phone.gigaset;

import pelrabex.entity.AstPeer;
import pelrabex.entity.DisplayMessage;

import java.util.Arrays;
import java.util.HashSet;

public class PhoneGigaset_de310 extends PhoneGigaset {

    public PhoneGigaset_de310(AstPeer a, String t){
        super(a, t);
    }

    public String getSipMessageDisplay(String dispMsg) {
        if(dispMsg == null){
             dispMsg = "";
        }else{
            DisplayMessage[] dmArray = this.aPeer.getStateMessages();

            // State messages win. Key messages are used only when no state message exists.
            if( dmArray.length > 0 ){
                
            }else{
                dmArray = this.aPeer.getKeyMessages();
            }

            Arrays.sort(dmArray);
            dispMsg = "";

            String curDM;
            HashSet<String> allQueueDisplays = new HashSet<String>();
            for( int i=0; i<dmArray.length; i++){
                curDM = this.getDisplayMessage(dmArray[i]);
                if( curDM != null && curDM.length() > 0 && !allQueueDisplays.contains( curDM ) ){
                    // Each kept text is followed by one space, so "Q1" and "Pickup" give "Q1
                    // Pickup " with a trailing space.
                    dispMsg += curDM+" ";
                    allQueueDisplays.add( curDM );
                }
            }
        }

        // The cache check also stores the text, so unchanged text returns null and nothing is
        // sent.
        if( !this.displayNeedsUpdate( dispMsg ) ){
            return null;
        }else{
            // A random value from 0 to 9999999999, shared by the From tag and the Call-ID.
            long rnd = (long)(Math.abs(Math.random()*Math.pow(10, 10) ));
            String callId = Long.toString( rnd );

            String sipMessage = "MESSAGE sip:"+this.aPeer.getName()+"@"+this.aPeer.getIp()+" SIP/2.0\r\n" +
            "Via: SIP/2.0/UDP "+this.aPeer.getViaHost()+":"+this.aPeer.getViaPort()+";rport\r\n" +
            "From: \"T440/T640 PRO\" <sip:GalileiPBX@"+this.aPeer.getViaHost()+":"+this.aPeer.getViaPort()+">;tag="+callId+"\r\n" +
            "To: sip:"+this.aPeer.getName()+"@"+this.aPeer.getIp()+"\r\n" +
            "Call-ID: "+callId+"@"+this.aPeer.getHostAddress()+"\r\n" +
            "CSeq: 2 MESSAGE\r\n" +
            "Content-Type: text/plain\r\n" +
            "Content-Length: "+dispMsg.getBytes().length+"\r\n" +
            "Max-Forwards: 70\r\n" +
            "User-Agent: Gigaset T440/T640 PRO\r\n" +
            "\r\n";

            sipMessage += dispMsg;

            return sipMessage;
        }
    }
}
