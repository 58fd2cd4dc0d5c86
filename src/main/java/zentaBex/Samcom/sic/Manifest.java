/*
 * Permission name constants under the app package, for cloud-to-device messages and maps receipt.
 */
package zentaBex.Samcom.sic;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="zentaBex.Samcom.sic.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="zentaBex.Samcom.sic.permission.MAPS_RECEIVE";
    }
}
