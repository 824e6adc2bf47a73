/* Stand-in for the site's wikijs.js, which can't be had here. */
