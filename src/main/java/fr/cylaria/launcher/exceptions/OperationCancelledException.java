/*
 * An InterruptedException subtype that adds nothing, marking cancellation by type alone.
 */
package fr.cylaria.launcher.exceptions;

public class OperationCancelledException extends InterruptedException {
}
