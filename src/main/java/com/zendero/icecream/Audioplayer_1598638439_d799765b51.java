package com.zendero.icecream;

/**
 * The player under the name its closures use: it is the 78dac95909 player.
 */
public class Audioplayer_1598638439_d799765b51 extends Audioplayer_1598638442_78dac95909 {}
