/*
 * Declares one method that maps a given Launcher to a String.
 */
package ca.pelvirex;

public interface LaunchResolver {

    public String resolve(Launcher launcher);
}
