package app.model;

/**
 * The reply of Player.Seek, of which nothing is read.
 */
public class Placeholder {
}
