package cz.talretro.vo;

/**
 * Details of a new company entered when it is created (handed to the first settings and the demo
 * data import).
 */
public class CompanyInfo {
}
