/*
 * Holds the custom C2D_MESSAGE permission name as a constant for code to reference.
 */
package jp.Fenrano.DbokuAU;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="jp.Fenrano.DbokuAU.permission.C2D_MESSAGE";
    }
}
