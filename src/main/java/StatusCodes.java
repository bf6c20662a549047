/**
 * Shared constants: a shot damage table indexed by position, and five status values numbered 0 to
 * 4.
 */
public interface StatusCodes {

    public static final int shotDamage[] =
    {
        100, 100, 200, 0, 500
    };
    public static final int statusIdle = 0;
    public static final int statusBusy = 1;
    public static final int statusDone = 2;
    public static final int statusError = 3;
    public static final int statusWaiting = 4;    
    
}
