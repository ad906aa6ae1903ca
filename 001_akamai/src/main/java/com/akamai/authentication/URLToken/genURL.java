/*
 * Command-line tool that reads options into static fields, builds a URLTokenFactory and prints the
 * URL it generates from them. main walks the arguments in order and stores each flag's value in a
 * static field. generateToken then reads those fields, so it works only after main has filled them
 * and created theFactory. Unrecognized or incomplete arguments print the help text and exit with
 * status 2, while -h and -v exit with status 0.
 */
package com.akamai.authentication.URLToken;

/**
 * genURL - utility to generate URL authentication tokens.
 */

public final class genURL {

    /**
     * These static fields carry the parsed options from main to generateToken, and any option not
     * given keeps its initial value.
     */
    private static String userURL = null;
    private static String userSalt = null;
    private static String userParam = "__gda__";
    private static String userExtract = null;
    private static long userTime = 0L;
    private static long userWindow = 0L;
    private static String userToken = null;
    private static boolean extensionFix = false;
    private static URLTokenFactory theFactory = null;

    private genURL() {}

    public static void main(String args[]) {

        // Check command line arguments
        if (args.length == 0) {
            System.out.println("Not enough command line arguments supplied");
            displayHelp(null);
            System.exit(2);
        }

        // Get the token
        userToken = args[0];

        // Parse the command line
        try {
            // The loop starts at index 0, so the first argument, already kept as userToken, must
            // itself be a recognized option or parsing stops with help and exit status 2; each
            // flag that takes a value moves i past that value.
            for (int i = 0; i < args.length; i++) {
                String thisArg = args[i];
                // -h and -v are matched case-sensitively, unlike the other flags, so -H falls
                // through to the unrecognized-argument branch.
                if ("-h".equals(thisArg)) {
                    displayHelp(null);
                    System.exit(0);
                } else if ("-v".equals(thisArg)) {
                    displayVersion();
                    System.exit(0);
                } else if ("-u".equalsIgnoreCase(thisArg)) {
                    // If a value flag comes last, as in a lone "-u", args[i] throws
                    // ArrayIndexOutOfBoundsException, which the catch below turns into help and
                    // exit status 2.
                    i++;
                    userURL = args[i];
                } else if ("-s".equalsIgnoreCase(thisArg)) {
                    i++;
                    userSalt = args[i];
                } else if ("-x".equalsIgnoreCase(thisArg)) {
                    i++;
                    userExtract = args[i];
                } else if ("-p".equalsIgnoreCase(thisArg)) {
                    i++;
                    userParam = args[i];
                } else if ("-t".equalsIgnoreCase(thisArg)) {
                    i++;
                    // Non-numeric text such as "abc" throws NumberFormatException, which the same
                    // catch handles.
                    userTime = Long.parseLong(args[i]);
                } else if ("-w".equalsIgnoreCase(thisArg)) {
                    i++;
                    userWindow = Long.parseLong(args[i]);
                } else if ("-f".equalsIgnoreCase(thisArg)) {
                    extensionFix = true;
                } else {
                    displayHelp(thisArg);
                    System.exit(2);
                }
            }
        } catch (Exception ex) {
            System.out.println("Unable to execute command: " + ex);
            displayHelp(null);
            System.exit(2);
        }
        // Initialize the factory
        theFactory = new URLTokenFactory();

        // Generate the token
        try {
            // An IllegalArgumentException from the factory is only printed, and the program still
            // exits with status 0.
            generateToken();
        } catch (IllegalArgumentException e) {
            System.out.println("Error executing command: " + e);
        }
        System.exit(0);
    }

    /**
     * Display version information
     */
    private static void displayVersion() {
        System.out.println("Akamai URL Authentication token generator version " + URLTokenFactory.getVersion());
    }

    /**
     * Display command-line info
     */
    private static void displayHelp(String badParam) {
        // The version line comes first, and the bad-argument line appears only when one is passed.
        displayVersion();
        if (badParam != null) {
            System.out.println("Unrecognized command-line argument: " + badParam);
        }
        System.out.println("usage: com.akamai.authentication.URLToken.gentoken [options]");
        System.out.println("   -u URL       URL to encode (required)");
        System.out.println("   -s salt      Salt for token generation algorithm (required)");
        System.out.println("   -x extract   Extracted value to use in token");
        System.out.println("   -p param     Query string param to generate (default: '__gda__')");
        System.out.println("   -t time      Time of token creation (default: current time)");
        System.out.println("   -w window    Valid time window in seconds");
        System.out.println("   -f           Include the IE extension fix");
        System.out.println("   -v version   Display program version and exit");
    }

    /**
     * Perform the URL generation and print the resulting URL.
     */
    private static void generateToken() {
        // Generate the URL
        String genURL = theFactory.generateURL(userURL, userParam, userWindow, userSalt, userExtract, userTime, extensionFix);
        System.out.println("URL: " + genURL);
    }
}
