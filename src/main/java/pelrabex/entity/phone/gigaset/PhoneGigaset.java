/*
 * Base for Gigaset phones. It turns softkeys named f plus a number into pickup and group-pickup
 * buttons on the peer. It builds the display text from the peer's state or key messages and wraps
 * that text in a SIP MESSAGE request addressed to the peer. Each display message is rendered
 * according to its runtime type, and the display cache in Phone decides whether anything needs
 * sending. Call-list buttons are signalled through an Asterisk SIP notify with a check-sync event,
 * sent via the host's manager.
 */
package pelrabex.entity.phone.gigaset;

import pelrabex.entity.AstPeer;
import pelrabex.entity.AstQueue;
import pelrabex.entity.DisplayMessage;
import pelrabex.entity.buttontypes.PhoneButton;
import pelrabex.entity.buttontypes.PhoneButtonCallList;
import pelrabex.entity.buttontypes.PhoneButtonGroupPickup;
import pelrabex.entity.buttontypes.PhoneButtonNull;
import pelrabex.entity.buttontypes.PhoneButtonPickup;
import pelrabex.entity.buttontypes.PhoneButtonType;
import pelrabex.entity.phone.Phone;
import pelrabex.entity.profile.Softkey;
import pelrabex.entity.state.InvalidLicenseMessage;
import pelrabex.util.LOGGER;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.asteriskjava.manager.action.SipNotifyAction;

public abstract class PhoneGigaset extends Phone {
    /**
     * Matches a whole key name made of f followed by at least one digit and captures the digits.
     * "f12" gives "12", while "fx" and "f" do not match.
     */
    public static final Pattern PAT_KEYNUM = Pattern.compile( "^f(\\d+?)$" );

    public PhoneGigaset(AstPeer a, String t ){
        super(a, t);
    }

    protected void makeButtonsFromSoftkeys() {
        if(this.softkeys == null){
            return;
        }

        Enumeration<Softkey> allKeys = this.softkeys.elements();

        while(allKeys.hasMoreElements()){
            Softkey pk = allKeys.nextElement();

            String pkname = pk.getName();
            Matcher m = PAT_KEYNUM.matcher( pkname );
            if( !m.matches() )
                continue;
            String pbxIdS = m.group( 1 );
            int phoneId = -1;
            // Parsing the digits and printing them back strips leading zeros, so "f07" yields id
            // "7". A number too large for int throws, and that key is skipped.
            try {
                phoneId = Integer.parseInt(pbxIdS);
                pbxIdS = Integer.toString( phoneId );
            }catch( NumberFormatException nfe ){
                continue;
            }

            String pbxTarget = pk.getTarget();

            // A key without a target gets an empty target instead of null. Otherwise the peer
            // placeholders are filled in first.
            if(pbxTarget != null){
                pbxTarget = this.wildcardFindReplace(pbxTarget);
            }else{
                pbxTarget = "";
            }

            LOGGER.out( 5, "New key "+this.aPeer.getName()+" "+pk.getType(), this);

            // Only the types fext and fgpickup produce buttons; keys of any other type are passed
            // over.
            if( pk.getType().equals("fext") ){
                this.aPeer.createButton(pbxIdS, pbxTarget, PhoneButtonType.PICKUP, pk.getLabel() );

            /* group pickup button */
            }else if(pk.getType().equals("fgpickup")){
                this.aPeer.createButton(pbxIdS, pbxTarget, PhoneButtonType.GROUPPICKUP, pk.getLabel());
            }

        }
    }

    public String getButtonSet(PhoneButton pb) {
        if(pb instanceof PhoneButtonNull){
            return this.getGigasetButtonSet( (PhoneButtonNull) pb);
        }
        return null;
    }


    /* utility functions we define our own */

    private String getGigasetButtonSet( PhoneButtonNull pb ){
        return null;
    }

    public void sendButtonSetToPhone( PhoneButton pb ){
        // need to interpret the type and send the corresponding notify to the phones
        if( pb instanceof PhoneButtonCallList  ){
            if(this.getButtonSet(pb) != null)
                sendNotifyAction("calllist");
        }
    }

    public void sendAllButtons(PhoneButton buttons[], boolean multiButton) {
    }

    public String getDisplayMessage(DisplayMessage dm) {
        // The checks run in this order and the first matching type wins. Any other message gives
        // an empty string, which the display builder drops.
        if(dm instanceof PhoneButtonPickup){
            return this.getGigasetDisplayMessage((PhoneButtonPickup) dm);
        }
        else if(dm instanceof PhoneButtonGroupPickup){
            return this.getGigasetDisplayMessage((PhoneButtonGroupPickup) dm);
        }
        else if(dm instanceof AstQueue){
            return this.getGigasetDisplayMessage((AstQueue) dm);
        }
        else if(dm instanceof InvalidLicenseMessage){
            return this.getGigasetDisplayMessage((InvalidLicenseMessage) dm);
        }

        return "";
    }

    /**
     * A null argument yields an empty body, which is used to blank the display. Otherwise the state
     * messages are used, or the key messages when there are none, sorted and deduplicated one per
     * line. Returns null when the text matches what the display already shows.
     */
    public String getSipMessageDisplay(String dispMsg) {
        if(dispMsg == null){
             dispMsg = "";
        }else{
            DisplayMessage[] dmArray = this.aPeer.getStateMessages();
            // State messages take precedence. Key messages are used only when there are no state
            // messages.
            if( dmArray.length > 0 ){

            }else{
                dmArray = this.aPeer.getKeyMessages();
            }

            // Arrays.sort uses natural ordering, so every DisplayMessage here must be Comparable
            // with the others.
            Arrays.sort(dmArray);
            dispMsg = "";

            String curDM;

            // Duplicates are removed by rendered text. If two messages render to "Q1 3" and a
            // third renders to "Pickup", the body holds the two distinct texts in sorted order,
            // each followed by a newline.
            HashSet<String> allQueueDisplays = new HashSet<String>();

            for( int i=0; i<dmArray.length; i++){
                curDM = this.getDisplayMessage(dmArray[i]);
                if( curDM != null && curDM.length() > 0 && !allQueueDisplays.contains( curDM ) ){
                    dispMsg += curDM+"\n";
                    allQueueDisplays.add( curDM );
                }
            }
        }

        // displayNeedsUpdate also stores the new text. The same text built twice therefore
        // produces a message only the first time and null after that.
        if(!this.displayNeedsUpdate( dispMsg )){
            return null;
        }else{
            // build sip message
            long rnd = (long)(Math.abs(Math.random()*Math.pow(10, 10) ));
            String callId = Long.toString( rnd );

            // Content-Length counts the body's bytes in the platform default charset, not its
            // characters.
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

    public void cleanupDisplay() {
        // Sends the empty-body message from getSipMessageDisplay(null) through the host's
        // connection to blank the display.
        this.sendMessage( new String[]{ this.getSipMessageDisplay(null)}, this.aPeer.getHost().getConnection() );
    }

    private String getGigasetDisplayMessage(PhoneButtonGroupPickup pbpp){
        return pbpp.getDisplayText(this.aPeer);
    }

    private String getGigasetDisplayMessage(PhoneButtonPickup pbpp){
        return pbpp.getDisplayText(this.aPeer);
    }

    protected String getGigasetDisplayMessage(AstQueue dm) {
        return dm.getDisplayText(this.aPeer);
    }

    protected String getGigasetDisplayMessage(InvalidLicenseMessage dm){
        return dm.getDisplayText(this.aPeer);
    }

    /*
    * Sends a check-sync notify for the given pbx service (e.g. calllist) to the phone
    */
    private boolean sendNotifyAction(String eventType){
        // Returns true only when the manager reports success, and false when there is no host or
        // no manager.
        if(eventType == null){
            return false;
        }

        String peername = this.aPeer.getName();
        // Targets the Asterisk channel SIP/<peer name>. The Event header names the pbx service
        // that should resync.
        SipNotifyAction sNA = new SipNotifyAction("SIP/"+peername);
        sNA.setVariable("Event", "check-sync;pbx-service="+eventType);
        if(this.aPeer.getHost() != null ){
            if( this.aPeer.getHost().getManager() != null ){
                return this.aPeer.getHost().getManager().sendAction(sNA, 1L);
            }
        }

        return false;
    }
}
