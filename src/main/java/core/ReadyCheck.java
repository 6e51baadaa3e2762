/*
 * Single-method interface reporting through isReady() whether something is ready.
 */
package core;

public interface ReadyCheck {

    boolean isReady();

}
