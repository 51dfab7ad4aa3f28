// Stand-in for the in-process message bus's subscriber record (MessagerBundleSubscriberCenter only stores it).
package com.jalnelix.android.messager.core;

public class Subscriber {
}
