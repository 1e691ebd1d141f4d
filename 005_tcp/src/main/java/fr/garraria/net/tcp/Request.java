/*
 * Marker type for decoded client frames; declares no members.
 */
package fr.garraria.net.tcp;

public interface Request {
}
