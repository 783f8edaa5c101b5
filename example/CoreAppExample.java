import com.jalrolix.ewallet.utils.iso.msg.IsoObject;
import com.jalrolix.gw.coreUtils.CoreAppUtils;
import com.jalrolix.gw.utils.IsoObjectUtils;

/**
 * Asks the core app to unlock an account and prints its reply. Run from target/:
 * java -cp "classes:dependency/*" ../example/CoreAppExample.java <msisdn> <accountId>
 */
public class CoreAppExample {

    public static void main(String[] args) throws Exception {
        IsoObject request = CoreAppUtils.unlockAccount(args[0], Long.valueOf(args[1]), null);
        IsoObject reply = CoreAppUtils.callCoreApp(request);
        System.out.println("MTI " + reply.getMTI());
        System.out.println(IsoObjectUtils.stringPrint(reply));
        System.exit(0);
    }
}
