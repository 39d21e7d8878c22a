// An application that guards itself with sli.SLI: it starts a session with the SLI server
// at the path given, checks out each feature given and reports what came back.
//   java -Djava.library.path=target -cp target/classes examples/LicenseCheck.java stubs/sli-server FEATURE...
import sli.SLI;

public class LicenseCheck {
  public static void main(String[] args) {
    String err = SLI.load();

    if (err != null) {
      System.out.println(err);
      System.exit(1);
    }
    SLI.SLI_Init(args[0]);	// on failure, each Checkout below reports an error
    for (int i = 1; i < args.length; i++) {
      err = SLI.Checkout(args[i]);
      System.out.println(args[i] + ": " + (err == null ? "licence granted" : err));
    }
    err = SLI.Terminate();
    if (err != null)
      System.out.println(err);
  }
}
