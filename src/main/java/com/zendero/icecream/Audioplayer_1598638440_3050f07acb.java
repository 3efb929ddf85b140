package com.zendero.icecream;

/**
 * The player under the name its closures use: it is the 78dac95909 player.
 */
public class Audioplayer_1598638440_3050f07acb extends Audioplayer_1598638442_78dac95909 {}
