package com.jalnelix.flutter.buyer_assemble.view.model;

import java.io.Serializable;

/**
 * The live room's rank entry in the live.index answer; nothing here reads its fields.
 */
public class LiveRankBean implements Serializable {
}
