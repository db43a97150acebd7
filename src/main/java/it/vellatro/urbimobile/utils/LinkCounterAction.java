package it.vellatro.urbimobile.utils;

// enum azione controllo END lista link in heml
// NEW_LINK = nuovo link caricato
// BACK = back da link precedente
// HOME = return alla home page
public enum LinkCounterAction {NEW_LINK,BACK,HOME};
