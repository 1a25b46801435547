package com.pritelor.core.interfaces;

/**
 * The social network the user's schedule is shared to (Product.getShareScheduleSource).
 */
public interface IShareScheduleSource {
}
