package com.zendero.icecream;

/**
 * The player under the name its closures use: it is the 78dac95909 player.
 */
public class Audioplayer_1598638443_c8c13cd4fb extends Audioplayer_1598638442_78dac95909 {}
