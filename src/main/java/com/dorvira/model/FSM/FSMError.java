package com.dorvira.model.FSM;

/** This interface is for error states
 *
 * Currently is just a place holder to make identifying error states simpler
 *
 */
public interface FSMError {}
