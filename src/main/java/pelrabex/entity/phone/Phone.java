/*
 * Base for a peer's phone model. It holds the peer, the softkeys keyed by name, the expansion
 * modules in the order they were added, and a cached copy of the last display text. Subclasses
 * override the empty hooks, such as the button-set, display and SIP message builders, and use
 * displayNeedsUpdate so display text is sent only when it changes. reloadKeys reads the softkeys
 * from the peer and then turns them into buttons. sendMessage queues ready-made messages to the
 * peer's IP and port.
 */
package pelrabex.entity.phone;

import pelrabex.entity.AstPeer;
import pelrabex.entity.AstServerConnection;
import pelrabex.entity.DisplayMessage;
import pelrabex.entity.buttontypes.PhoneButton;
import pelrabex.entity.profile.Softkey;
import pelrabex.util.LOGGER;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class Phone {
    protected String type;
    protected AstPeer aPeer;
    protected Hashtable<String, Softkey> softkeys;
    protected String mac;
    protected Vector<PhoneExpansion> expansions;
    protected String displayCache = null;
    protected String pbxPath;

    public Phone(AstPeer a, String t){
        this.aPeer = a;
        this.type = t;
        this.softkeys = new Hashtable<String, Softkey>();
        this.expansions = new Vector<PhoneExpansion>();

        // Any null along getHost().getConnection().getPbxPath() falls back to "/locaphone".
        try{
            this.pbxPath = this.aPeer.getHost().getConnection().getPbxPath();
        }catch (NullPointerException npe){
            this.pbxPath = "/locaphone";
        }
    }

    public boolean isTimed(){
        return true;
    }

    public void addSoftkey(Softkey k) {
        // Hashtable.contains tests values, so this skips only a Softkey that is already stored (by
        // equals). A different key with the same getName() replaces the stored one.
        if(!this.softkeys.contains(k)){
            this.softkeys.put(k.getName(), k);
        }
    }

    public void addSoftkeys(Hashtable k) {
        // Swaps in the given table itself instead of merging, so earlier keys are dropped and
        // later changes to the caller's table show here.
        this.softkeys = k;
    }

    public void setMacAddress(String mac){
        this.mac = mac;
    }

    public void setDisplayCache(String c){
        this.displayCache = c;
    }

    public void resetDisplayCache(){
        this.displayCache = null;
    }

    public Hashtable getSoftkeys(){
        return this.softkeys;
    }

    public Softkey getKeyByName(String kname) {
        return this.softkeys.get(kname);
    }

    public String getButtonSet( PhoneButton b){
        return null;
    }

    public String getDisplayMessage(DisplayMessage dm){
        return null;
    }

    public String getMacAddress(){
        return this.mac;
    }

    public String getType(){
        return this.type;
    }

    public String getDisplayCache() {
        return this.displayCache;
    }

    /**
     * Compares c with the cached text and stores it as a side effect, so a second call with the
     * same text returns false. Null returns false and leaves the cache alone. With an empty cache,
     * any non-null text returns true. Example: cache "A" and c "B" return true and leave the cache
     * as "B".
     */
    public boolean displayNeedsUpdate(String c) {
        if(c == null){
            return false;
        }
        if(this.displayCache == null){
            displayCache = c;
            return true;
        }

        if(displayCache.equals(c)){
            return false;
        }else{
            this.displayCache = c;
            return true;
        }  
    }

    public void cleanupKey(PhoneButton pb) {

    }

    public void flushKeys(PhoneButton[] allAssignedButtons ) {
        return;
    }

    public void reloadKeys(){
        // The table must be replaced before buttons are made, because makeButtonsFromSoftkeys
        // reads this.softkeys.
        this.addSoftkeys(this.aPeer.readSoftkeys(this.getClass()));
        this.makeButtonsFromSoftkeys();
    }

    protected void makeButtonsFromSoftkeys() {

    }

    public String[] getSipMessageButton(Vector alnAll) {
        return null;
    }

    public String getSipMessageDisplay(String dispMsg) {
        return null;
    }

    public void sendMessage(String messages[], AstServerConnection conn){
        // A null array sends nothing. Otherwise each message is queued in array order to the
        // peer's current IP and port.
        if( messages == null )
            return;
        for( int i=0; i<messages.length; i++){
            conn.queueMessage(this.aPeer.getIp(), this.aPeer.getPort(), messages[i]);
        }
    }

    public void sendButtonSetToPhone( PhoneButton pb ){

    }

    public void sendAllButtons(PhoneButton buttons[], boolean multiButton) {

    }

    public void cleanupDisplay() {

    }

    public void setTotalButtonSet(PhoneButton[] assignedButtons, boolean includeUnassigned) {

    }

    public HashSet getAllEmptyButtons() {
        return new HashSet();
    }

    /**
     * Placeholders are replaced in this order: extension, then user name, then host address. Each
     * pattern also removes one dot directly before and after the placeholder, so
     * "x.{GS_P_EXTEN}.y" with peer name 201 becomes "x201y". The user and host placeholders stay
     * in place when the peer's value is null.
     */
    public String wildcardFindReplace(String sipMessage) {
        sipMessage = this.replaceUserExtension(sipMessage);
        sipMessage = this.replaceUserName(sipMessage);
        sipMessage = this.replaceHostIp(sipMessage);

        return sipMessage;
    }

    private String replaceUserName(String sipMessage) {
        if(this.aPeer.getUsername() != null){
            Matcher regexFinder = Pattern.compile( "\\.?(\\{GS_P_USER\\})\\.?" ).matcher(sipMessage);
            sipMessage = regexFinder.replaceAll(this.aPeer.getUsername());
        }
        return sipMessage;
    }

    private String replaceUserExtension(String sipMessage) {
        Matcher regexFinder = Pattern.compile( "\\.?(\\{GS_P_EXTEN\\})\\.?" ).matcher(sipMessage);
        if( regexFinder.matches() ){
        }

        sipMessage = regexFinder.replaceAll(this.aPeer.getName());

        return sipMessage;
    }

    private String replaceHostIp(String sipMessage) {
        if(this.aPeer.getHostAddress() != null){
            Matcher regexFinder = Pattern.compile( "\\.?(\\{GS_P_HOST\\})\\.?" ).matcher(sipMessage);
            sipMessage = regexFinder.replaceAll(this.aPeer.getHostAddress());
        }
        return sipMessage;
    }

    private String replaceMac(String sipMessage) {
        if(this.aPeer.getMac() != null){
            Matcher regexFinder = Pattern.compile( "\\.?(\\{GS_P_MAC\\})\\.?" ).matcher(sipMessage);
            sipMessage = regexFinder.replaceAll(this.aPeer.getHostAddress());
        }
        return sipMessage;
    }

    public void addExpansionModules(String expansions[]){
        if( expansions == null )
            return;
        for( int i=0; i<expansions.length; i++){
            LOGGER.out(1, this.aPeer.getName()+" found Expansion "+expansions[i], this);
            this.addExpansionClassByName(expansions[i] );
        }
    }

    public void addExpansionClassByName(String expansionType) {
        // The new module's index is the count before adding, so modules are numbered 0, 1, 2 in
        // the order given.
        this.addExpansion( new PhoneExpansionUnknown(expansionType, this.expansions.size()));
    }

    protected void addExpansion(PhoneExpansion newExpansion) {
        this.expansions.add(newExpansion);
    }

    public PhoneExpansion getExpansion(int i){
        // Any index outside 0..size-1 makes elementAt throw ArrayIndexOutOfBoundsException, which
        // is turned into null.
        try{
            return this.expansions.elementAt(i);
        }catch(ArrayIndexOutOfBoundsException e){
            return null;
        }
    }

    public PhoneExpansion[] getAllExpansions() {
        // Returns a new array, so changes to it leave the Vector unchanged. The order is insertion
        // order.
        PhoneExpansion[] allexpansions = new PhoneExpansion[this.expansions.size()];
        this.expansions.toArray(allexpansions);
        return allexpansions;
    }
}
