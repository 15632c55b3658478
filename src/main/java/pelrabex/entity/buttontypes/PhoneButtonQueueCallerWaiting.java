package pelrabex.entity.buttontypes;

import pelrabex.entity.AstPeer;

/**
 * A queue caller-waiting button on an expansion module.
 */
public class PhoneButtonQueueCallerWaiting extends PhoneButton {
    public static final PhoneButtonType TYPE = PhoneButtonType.QCALL_WAITING;
    private int mode = 1;

    /**
     * The mode value comes from q: "ON" gives 1, "SLOWFLASH" gives 2, "FLASH" gives 3, and any
     * other value keeps the default of 1.
     */
    public PhoneButtonQueueCallerWaiting(String n, AstPeer parent, String q, String l, int i){
        super(n, TYPE, parent, q, l, i);
        if(q.equals("ON")){
            mode = 1;
        }else if(q.equals("SLOWFLASH")){
            mode = 2;
        }else if(q.equals("FLASH")){
            mode = 3;
        }
        this.refresh();
    }

    /**
     * The state is 0 while no caller waits and the configured mode while getCallersWaiting() is
     * positive; the owner is notified only on a change.
     */
    public void refresh() {
        // find out if there are waiting callers
        int newState = 0;
        if(super.getQueue().getCallersWaiting() > 0){
            newState = this.mode;
        }

        // only refresh if the state has changed
        if(newState != this.state){
            this.state = newState;
            this.buttonOwner.buttonChanged(this);
        }
    }

    /**
     * Falls back to "Waiting" when no label is set.
     */
    public String getLabel(){
        if(super.getLabel() == null){
            return "Waiting";
        }else{
            return super.getLabel();
        }
    }
}
