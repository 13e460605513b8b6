package cz.talretro.net.connector;

/**
 * A user's session with a company, held by the project of a logged-in user. A request served
 * directly by the server has none (null).
 */
public class CompanySession {
}
