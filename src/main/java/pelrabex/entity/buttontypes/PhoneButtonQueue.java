package pelrabex.entity.buttontypes;

import pelrabex.entity.AstPeer;

/**
 * A queue button on an expansion module.
 */
public class PhoneButtonQueue extends PhoneButton {
    public static final PhoneButtonType TYPE = PhoneButtonType.QUEUE;

    public PhoneButtonQueue(String n, AstPeer parent, String v, String l, int i){
        super(n, TYPE, parent, v, l, i);
        this.buttonOwner.buttonChanged(this);
    }

    /**
     * Refreshes the owner only when the value or the state actually changes, so repeated identical
     * updates cause no redundant redraws.
     */
    public void update(String newValue, int newState) {
        if( !newValue.equals(this.buttonValue) || newState != this.state){
            this.state = newState;
            this.buttonValue = newValue;
            this.buttonOwner.buttonChanged(this);
        }
    }

    /**
     * Falls back to "WS " plus getName() when no label is set.
     */
    public String getLabel(){
        if(super.getLabel() == null){
            return "WS "+ getName();
        }else{
            return super.getLabel();
        }
    }
}
