// Stand-in for HappyBubble's Auto (com.xujiaji.happybubble): AROUND places the bubble on the roomier side of its view.
package com.xujiaji.happybubble;

public enum Auto { AROUND }
