/*
 * Keeps a single mutable static int shared by classes in this package.
 */
package com.talrevo.pet;

abstract class NotificationIds {
    /**
     * Not final, so any class in this package can reassign it.
     */
    static int notificationId= 1980;
}
