/*
 * Declares an empty class with no fields or methods.
 */
package cn.vellara.driverapp.entity;

public class BaseEntity {
}
