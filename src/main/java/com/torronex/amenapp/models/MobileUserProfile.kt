/*
 * Subclass of Item that adds no members of its own, so it inherits everything from Item.
 */
package com.torronex.amenapp.models

class MobileUserProfile : Item(){
}
